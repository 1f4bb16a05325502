// Stand-in for the subscriber servers' library PageBoxLib, which no registry serves:
// a frame that AxisDeployer.frameSend sends, serialized.
package PageBoxLib;

import java.io.Serializable;

public class TokenFrame implements Serializable {
}

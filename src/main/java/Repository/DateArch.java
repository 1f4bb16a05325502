package Repository;

/**
 * Key of the archive list by date: ordered by date then name, reversed when descending.
 *
 * @see PublishBean
 *
 */
class DateArch implements Comparable<DateArch> {

    String date;

    String arch;

    boolean descending;

    DateArch(String date, String arch, boolean descending) {
        this.date = date;
        this.arch = arch;
        this.descending = descending;
    }

    public int compareTo(DateArch da) {
        int c = date.compareTo(da.date);
        if (c == 0) c = arch.compareTo(da.arch);
        return descending ? -c : c;
    }
}

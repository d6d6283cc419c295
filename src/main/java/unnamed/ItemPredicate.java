package unnamed;

public interface ItemPredicate{

    /**
     * Implementations return true to accept the given item at this column and row.
     */
    public boolean accept(
                          Label tableLabel, Object item, boolean isHeader, int column, int row, float relativeX, boolean visible);

}

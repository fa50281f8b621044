package solmelor.ui.viewpagerindicator;

/**
 * Supplies a title for each pager position, from 0 to the page count minus one.
 */
public interface TitleProvider {
    /**
     * Returns the title of the item at {@code position}.
     *
     * @param position Position within the pager.
     *
     * @return Title displayed.
     */
    public String getTitle(int position);
}

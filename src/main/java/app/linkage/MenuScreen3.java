package app.linkage;

/**
 * The state of the add-on's module pages: the page that is shown and the text typed to filter its
 * entries. The module list ({@link TitledEntity}) is built from it.
 */
public class MenuScreen3 extends DragNode {
    /** Whether the search bar's button opens the detailed overlay rather than the module list. */
    public static boolean verbose;

    private Defaults page = Defaults.primary;
    private String label = "";

    public Defaults getPage() {
        return page;
    }

    public void setPage(Defaults page) {
        this.page = page;
        refreshViews();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        refreshViews();
    }

    public TitledEntity getManager() {
        return ModuleManager2.getModule(TitledEntity.class);
    }

    /** Builds the module list again for the current page and filter. */
    public void refreshViews() {
        TitledEntity list = getManager();
        if (list != null) {
            list.populate();
        }
    }

    @Override
    public String getTitle() {
        return page == null ? "" : page.toString();
    }
}

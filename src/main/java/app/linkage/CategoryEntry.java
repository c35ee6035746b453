package app.linkage;

/** The row of one provider in a category's list. */
class CategoryEntry extends LabelWidget {
    CategoryEntry(Account2 provider, Runnable action) {
        super(provider.getTitle(), provider.getIcon(), action);
    }
}

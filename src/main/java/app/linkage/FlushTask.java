/*
 * When cleared after confirmation, this choice item puts its input into the sink with -1, flushes
 * the sink and refreshes the driver; the input is emptied in both cases.
 */
package app.linkage;

class FlushTask extends ChoiceItem {
    final DataSource sink;
    final Driver resource;

    FlushTask(Driver resource, boolean status, String value, DataSource sink) {
        super(status, value);
        this.resource = resource;
        this.sink = sink;
    }

    @Override
    public void clearState() {
        if (this.isConfirmed()) {
            String value = this.getInput();
            this.sink.put(value, -1);
            this.sink.flush();
            this.resource.refresh();
            this.setInput("");
            return;
        }
        this.setInput("");
    }
}

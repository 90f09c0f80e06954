// Stand-in for the platform's before-batch-fill event of an entry: the field filled down and the predicate of the rows it fills.
package kd.bos.entity.datamodel.events;

public class BeforeBatchFillEntryArgs {
    private final String fieldKey;
    private FillPredictor<RowItem> predicate;

    public BeforeBatchFillEntryArgs(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public FillPredictor<RowItem> getPredicate() {
        return predicate;
    }

    public void setPredicate(FillPredictor<RowItem> predicate) {
        this.predicate = predicate;
    }

    /** A row the fill would write: its index and the field. */
    public static class RowItem {
        private final int rowIndex;
        private final String fieldKey;

        public RowItem(int rowIndex, String fieldKey) {
            this.rowIndex = rowIndex;
            this.fieldKey = fieldKey;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getFieldKey() {
            return fieldKey;
        }
    }
}

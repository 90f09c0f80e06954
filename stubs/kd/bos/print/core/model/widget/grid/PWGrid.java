// Stand-in for the print engine's grid widget: the rows of cells it output on a page.
package kd.bos.print.core.model.widget.grid;

import java.util.ArrayList;
import java.util.List;

public class PWGrid {
    private final List<Row> outputRows = new ArrayList<>();

    public List<Row> getOutputRows() {
        return outputRows;
    }

    public Row getOutputRow(int index) {
        return outputRows.get(index);
    }

    /** An output row: its cells by column index. */
    public static class Row {
        private final List<AbstractPWGridCell> cells = new ArrayList<>();

        public Row(List<String> texts) {
            for (String text : texts) {
                cells.add(new AbstractPWGridCell(text));
            }
        }

        public AbstractPWGridCell getCell(int index) {
            return index < cells.size() ? cells.get(index) : null;
        }
    }
}

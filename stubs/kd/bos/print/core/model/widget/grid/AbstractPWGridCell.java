// Stand-in for the print engine's grid cell: the text it output.
package kd.bos.print.core.model.widget.grid;

public class AbstractPWGridCell {
    private final String outputText;

    public AbstractPWGridCell(String outputText) {
        this.outputText = outputText;
    }

    public String getOutputText() {
        return outputText;
    }
}

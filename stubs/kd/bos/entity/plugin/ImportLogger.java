// Stand-in for the platform's import log: what went wrong with which rows (printed as it is logged).
package kd.bos.entity.plugin;

public class ImportLogger {
    public void log(int row, String message) {
        host.FormView.print("import log: row " + row + ": " + message);
    }
}

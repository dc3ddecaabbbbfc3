/*
 * A step's data table, as rows of cell strings.
 */
package win.dailypickle.report.model;

import java.util.List;

public record DataTable(List<List<String>> rows) {
}

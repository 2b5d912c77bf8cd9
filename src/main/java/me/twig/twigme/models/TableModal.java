/*
 * Holds a table report as parallel arrays: rightCellsData[r][c] sits under row header
 * leftHeaders[r] and column header rightHeaders[c]. The array lengths are not checked against each
 * other here.
 */
package me.twig.twigme.models;

/**
 * A table report: column headers (rightHeaders), row headers (leftHeaders) and the cells by row
 * then column.
 */
public class TableModal {
    private String[] leftHeaders;
    private String[] rightHeaders;
    private String[][] rightCellsData;

    public String[] getLeftHeaders() { return leftHeaders; }
    public String[] getRightHeaders() { return rightHeaders; }
    public String[][] getRightCellsData() { return rightCellsData; }
}

/*
 * A table stored as an ordered list of DataRow rows.
 */
package net.torbeza.tripai.utility;

import java.util.ArrayList;

public class DataTable extends ArrayList<DataRow> {
    private static final long serialVersionUID = 1L;
}

/*
 * A row of string cell values, stored as a plain list.
 */
package net.torbeza.tripai.utility;

import java.util.ArrayList;

public class DataRow extends ArrayList<String> {
    private static final long serialVersionUID = 1L;
}

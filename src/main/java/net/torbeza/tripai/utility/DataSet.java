package net.torbeza.tripai.utility;

import java.util.ArrayList;

/**
 * The tables of one server reply and its result code (0 success; WebService sets -1 on failure).
 */
public class DataSet extends ArrayList<DataTable> {
    private static final long serialVersionUID = 1L;

    private int code = 0;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}

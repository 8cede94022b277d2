/*
 * Builds an SQL IN list of quoted, escaped literals, for where text that is passed without bound
 * arguments.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.database.DatabaseUtils;

import java.util.ArrayList;

public final class InClauseBuilder
{
    public static String buildInClause(ArrayList<String> values)
    {
        if (values == null || values.size() == 0)
            return "IN()";
        StringBuilder sb = new StringBuilder();
        sb.append(" IN (");
        for (String value : values)
        {
            // sqlEscapeString wraps each value in single quotes and doubles any inner quote, so
            // ["a","b'c"] gives " IN ('a','b''c') "; null or empty input gives "IN()" instead.
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(value))).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") ");
        return sb.toString();
    }
}

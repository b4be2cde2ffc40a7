/*
 * Joins WHERE clauses into one string by plain concatenation, adding no parentheses.
 */
package com.miui.miuibbs.utility;

public class SqlCriteriaBuilder {

    private String mWhere;

    public SqlCriteriaBuilder where(String cause) {
        mWhere = cause;
        return this;
    }

    public SqlCriteriaBuilder andWhere(String cause) {
        // Call where first, or mWhere is null and the text begins with "null". For example,
        // where("a=1").andWhere("b=2").orWhere("c=3") gives "a=1 AND b=2 OR c=3", which SQL reads
        // as (a=1 AND b=2) OR c=3.
        mWhere = mWhere + " AND " + cause;
        return this;
    }

    public SqlCriteriaBuilder orWhere(String cause) {
        mWhere = mWhere + " OR " + cause;
        return this;
    }

    public String build() {
        return mWhere;
    }
}

// Stand-in for the chat vendor SDK's list request options: page size and descending sort field.
package com.quickblox.core.request;

public class QBRequestGetBuilder {
    private int pagesLimit = 100;
    private String sortDescField;

    public void setPagesLimit(int limit) {
        pagesLimit = limit;
    }

    public void sortDesc(String field) {
        sortDescField = field;
    }

    public int getPagesLimit() {
        return pagesLimit;
    }

    public String getSortDescField() {
        return sortDescField;
    }
}

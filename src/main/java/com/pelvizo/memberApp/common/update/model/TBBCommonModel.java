/*
 * Holds a parsed update response: a status code and the update data, matching the status and data
 * fields of the JSON the tests receive.
 */
package com.pelvizo.memberApp.common.update.model;

public class TBBCommonModel {
    private int status;
    private TBBUpdateModel data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public TBBUpdateModel getData() {
        return data;
    }

    public void setData(TBBUpdateModel data) {
        this.data = data;
    }
}

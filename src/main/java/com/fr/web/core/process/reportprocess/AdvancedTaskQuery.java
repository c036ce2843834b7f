package com.fr.web.core.process.reportprocess;

import java.util.Date;

/**
 * A filtered listing: by creator (below 0 any), creation time from and to (null open), and the
 * creator's department (below 0 any).
 */
public class AdvancedTaskQuery extends BaseTaskQuery {
    private Date startTime;
    private Date endTime;
    private long departmentid;

    public AdvancedTaskQuery(long userid, long creatorId, Date startTime, Date endTime, long departmentid, String sortBy, boolean asc) {
        // getAll is always false here, so the listing goes by creatorId and the filters of this
        // class.
        super(userid, creatorId, false, sortBy, asc);
        this.startTime = startTime;
        this.endTime = endTime;
        this.departmentid = departmentid;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getDepartmentid() {
        return departmentid;
    }
}

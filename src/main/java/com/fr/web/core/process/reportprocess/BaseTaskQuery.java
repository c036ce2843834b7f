package com.fr.web.core.process.reportprocess;

/**
 * A listing of processes or tasks for a user: everyone's or only the creator's, and the sort.
 */
public class BaseTaskQuery {
    private long userid;
    private long creatorId;
    private boolean getAll;
    private String sortBy;
    private boolean asc;

    /**
     * userid is whom the listing is for; sortBy names what it is sorted by and asc the direction.
     */
    public BaseTaskQuery(long userid, long creatorId, boolean getAll, String sortBy, boolean asc) {
        this.userid = userid;
        this.creatorId = creatorId;
        this.getAll = getAll;
        this.sortBy = sortBy;
        this.asc = asc;
    }

    public long getUserid() {
        return userid;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public boolean isGetAll() {
        return getAll;
    }

    public String getSortBy() {
        return sortBy;
    }

    public boolean isAsc() {
        return asc;
    }
}

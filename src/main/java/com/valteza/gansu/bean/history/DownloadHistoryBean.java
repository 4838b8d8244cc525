/*
 * One node of a download-history tree; the tree library reads the annotated id, parent id and
 * label fields to build the hierarchy.
 */
package com.valteza.gansu.bean.history;

import com.zhy.tree.bean.TreeNodeId;
import com.zhy.tree.bean.TreeNodeLabel;
import com.zhy.tree.bean.TreeNodePid;

public class DownloadHistoryBean {
    @TreeNodeId
    private int _id;
    @TreeNodePid
    private int parentId;
    public int Mid;
    public int classId;
    public int courseId;
    public int cwareId;
    @TreeNodeLabel
    public String name;
    public String path;
    public String guid;
    public String fileSize;
    /**
     * Starts false, and nothing in this class sets it.
     */
    public boolean isLastCourseWareInGroup = false;

    /**
     * Only the three tree fields are set here; the other fields keep Java defaults until they are
     * assigned.
     */
    public DownloadHistoryBean(
            int _id,
            int parentId,
            String name
    ) {
        super();
        this._id = _id;
        this.parentId = parentId;
        this.name = name;
    }
}

/*
 * Tree list adapter that builds its node list from the data on the first refresh and collapses
 * each expanded non-leaf node at level 2. It remembers each node's expanded flag by node id in
 * mNodeIsExpanded, so re-expanding a parent restores the earlier states of its descendants. It
 * also holds an optional SparseArray of SyncTaskInfo that callers set, query and update.
 * Subclasses supply getConvertView, which getView calls with the visible node at a position.
 */
package com.valteza.gansu.utils;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valteza.comm.sync.SyncTaskInfo;
import com.zhy.tree.bean.Node;
import com.zhy.tree.bean.TreeHelper;
import com.zhy.tree.bean.TreeListViewAdapter;

import java.util.List;

public abstract class SimpleTreeListViewAdapter<T> extends TreeListViewAdapter<T> {

    /**
     * putSyncTaskInfo only replaces keys that already exist. removeSyncTaskInfo stores null under
     * the key instead of deleting it, so getSyncTaskInfo then returns null for that key.
     */
    SparseArray<SyncTaskInfo> mSyncTaskInfoSparseArray;
    SparseBooleanArray mNodeIsExpanded = new SparseBooleanArray();
    List<T> mData;

    public SimpleTreeListViewAdapter(ListView tree, Context context,
            List<T> datas, int defaultExpandLevel

    ) throws IllegalArgumentException, IllegalAccessException {

        super(tree, context, datas, defaultExpandLevel);
        // The list is kept so notifyDataSetChanged can build the nodes from it while mAllNodes is
        // empty.
        mData = datas;
    }

    public void setSyncTaskInfoSparseArray(SparseArray<SyncTaskInfo> syncTaskInfoSparseArray){
        mSyncTaskInfoSparseArray = syncTaskInfoSparseArray;
    }

    public SparseArray<SyncTaskInfo> getAllSyncTaskInfo() {
        return mSyncTaskInfoSparseArray;
    }

    public void putSyncTaskInfo(int  position, SyncTaskInfo notifySyncTaskInfo){
        if(mSyncTaskInfoSparseArray != null && mSyncTaskInfoSparseArray.indexOfKey(position) >= 0) {
            mSyncTaskInfoSparseArray.put(position, notifySyncTaskInfo);
        }
    }

    public void removeSyncTaskInfo(int syncTaskId){
        if(mSyncTaskInfoSparseArray != null){
            mSyncTaskInfoSparseArray.put(syncTaskId, null);
        }
    }

    public SyncTaskInfo getSyncTaskInfo(int syncTaskId){
        return mSyncTaskInfoSparseArray != null ? mSyncTaskInfoSparseArray.get(syncTaskId):null;
    }

    @Override
    public void notifyDataSetChanged() {
        try {
            // Nodes are built only while mAllNodes is null or empty, with 10 as the default expand
            // level. Every node's starting expanded flag is recorded by id.
            if(mAllNodes==null || mAllNodes.size()==0) {
                mAllNodes = TreeHelper.getSortedNodes(mData,
                        10);
                for (Node node : mAllNodes) {
                    if(!node.isLeaf() && 2 == node.getLevel() && node.isExpand()){
                        node.setExpand(false);
                    }
                    mNodeIsExpanded.put(node.getId(),node.isExpand());
                }
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The visible list is recomputed from mAllNodes on every refresh.
        mNodes = TreeHelper.filterVisibleNode(mAllNodes);
        super.notifyDataSetChanged();
    }

    @Override
    public void expandOrCollapse(int position) {
        Node n = mNodes.get(position);
        if (n != null && !n.isLeaf()) {
            // The new state is recorded so it can be restored later. Collapsing does not change
            // the descendants' flags; the filtered list simply hides them.
            n.setExpand(!n.isExpand());
            mNodeIsExpanded.put(n.getId(),n.isExpand());
            if(n.isExpand()) {
                // On expand, each non-leaf, non-root node gets back its remembered flag if its
                // parent is expanded, and is collapsed otherwise.
                for (Node node : mAllNodes) {
                    if (!node.isLeaf() && !node.isRoot()) {
                        if(node.getParent().isExpand()){
                            node.setExpand(mNodeIsExpanded.get(node.getId()));
                        }else{
                            node.setExpand(false);
                        }
                    }
                }
            }
            mNodes = TreeHelper.filterVisibleNode(mAllNodes);
            notifyDataSetChanged();// 刷新视图
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = mNodes.get(position);

        return getConvertView(node, position, convertView, parent);
    }

}

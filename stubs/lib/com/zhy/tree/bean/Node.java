// Stand-in for the tree-view helper's Node (not served by any reachable registry): written from this app's callers.
package com.zhy.tree.bean;

import java.util.ArrayList;
import java.util.List;

/** One row of the tree, built by TreeHelper from a bean's annotated fields. */
public class Node {

    int id;
    int pId;
    String name;
    int level;
    boolean expand;
    Node parent;
    final List<Node> children = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** 0 for a root, one more for each step down. */
    public int getLevel() {
        return level;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        // The library's setExpand(false) also collapses all descendants; this stub sets only this
        // node.
        this.expand = expand;
    }

    public Node getParent() {
        return parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }
}

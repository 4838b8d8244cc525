// Stand-in for the tree-view helper's TreeHelper (not served by any reachable registry): written from this app's callers.
package com.zhy.tree.bean;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TreeHelper {

    /**
     * Builds nodes from the beans' @TreeNodeId, @TreeNodePid and @TreeNodeLabel fields and returns
     * them in depth-first order, roots and children in their list order. A node whose parent id
     * matches no bean is a root; nodes whose level is below defaultExpandLevel start expanded.
     */
    public static <T> List<Node> getSortedNodes(List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        List<Node> nodes = new ArrayList<>();
        for (T data : datas) {
            Node node = new Node();
            for (Field field : data.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.isAnnotationPresent(TreeNodeId.class)) {
                    node.id = field.getInt(data);
                } else if (field.isAnnotationPresent(TreeNodePid.class)) {
                    node.pId = field.getInt(data);
                } else if (field.isAnnotationPresent(TreeNodeLabel.class)) {
                    node.name = (String) field.get(data);
                }
            }
            nodes.add(node);
        }
        // Each node hangs under the first other node whose id is its parent id.
        for (Node node : nodes) {
            for (Node parent : nodes) {
                if (parent != node && parent.id == node.pId) {
                    node.parent = parent;
                    parent.children.add(node);
                    break;
                }
            }
        }
        List<Node> sorted = new ArrayList<>();
        for (Node node : nodes) {
            if (node.isRoot()) {
                addNode(sorted, node, 0, defaultExpandLevel);
            }
        }
        return sorted;
    }

    private static void addNode(List<Node> sorted, Node node, int level, int defaultExpandLevel) {
        node.level = level;
        node.expand = level < defaultExpandLevel;
        sorted.add(node);
        for (Node child : node.children) {
            addNode(sorted, child, level + 1, defaultExpandLevel);
        }
    }

    /** The nodes whose ancestors are all expanded, in the given order. */
    public static List<Node> filterVisibleNode(List<Node> nodes) {
        List<Node> visible = new ArrayList<>();
        for (Node node : nodes) {
            boolean shown = true;
            // The library looks only at the direct parent's expand flag; this stub checks every
            // ancestor.
            for (Node parent = node.getParent(); parent != null; parent = parent.getParent()) {
                shown &= parent.isExpand();
            }
            if (shown) {
                visible.add(node);
            }
        }
        return visible;
    }
}

/* Stand-in for the maker's in-memory spatial index (see README, "Stand-ins"): an R-tree over boxes
   given per dimension as {min, max} pairs, e.g. {{minX, maxX}, {minY, maxY}}. */
package oracle.spatial.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * An R-tree: entries are (box, object); nodes hold at most nodeSize entries and, apart from the
 * root, at least the minimum fill. Overfull nodes split by sorting along their widest axis.
 */
public class RTree implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int dimension;
  private final int maxEntries;
  private final int minEntries;
  private Node root;

  /** One node: boxes[i] bounds children[i], a stored object in a leaf, a Node otherwise. */
  private static class Node implements Serializable
  {
    private static final long serialVersionUID = 1L;

    final boolean leaf;
    final List<double[][]> boxes = new ArrayList<double[][]>();
    final List<Object> children = new ArrayList<Object>();

    Node(boolean leaf)
    {
      this.leaf = leaf;
    }
  }

  public RTree(int dimension, int nodeSize, int minFill)
  {
    this.dimension = dimension;
    this.maxEntries = Math.max(nodeSize, 2);
    this.minEntries = Math.max(1, Math.min(minFill, maxEntries / 2));
    this.root = new Node(true);
  }

  /** Adds one object under its box. */
  public void addEntry(double[][] box, Object obj)
  {
    insert(copy(box), obj, true);
  }

  /** Removes the object stored under a box meeting the given one; true when it was found. */
  public boolean removeEntry(double[][] box, Object obj)
  {
    List<Object[]> orphans = new ArrayList<Object[]>();
    if(!remove(root, box, obj, orphans))
      return false;
    while(!root.leaf && root.children.size() == 1)
      root = (Node)root.children.get(0);
    if(!root.leaf && root.children.isEmpty())
      root = new Node(true);
    for(Object[] orphan : orphans)
      insert((double[][])orphan[0], orphan[1], orphan[2] == null);
    return true;
  }

  /**
   * Loads many entries at once. An empty tree is built bottom-up (sort-tile-recursive packing);
   * otherwise the entries are added one by one.
   */
  public void packTree(double[][][] boxes, Object[] objects)
  {
    if(boxes.length == 0)
      return;
    if(!root.children.isEmpty())
    {
      for(int i = 0; i < boxes.length; i++)
        addEntry(boxes[i], objects[i]);
      return;
    }
    List<Object[]> level = new ArrayList<Object[]>();
    for(int i = 0; i < boxes.length; i++)
      level.add(new Object[] {copy(boxes[i]), objects[i]});
    boolean leaf = true;
    while(level.size() > maxEntries || leaf)
    {
      level = packLevel(level, leaf);
      leaf = false;
      if(level.size() == 1)
        break;
    }
    if(level.size() == 1)
    {
      root = (Node)level.get(0)[1];
      return;
    }
    root = new Node(false);
    for(Object[] entry : level)
    {
      root.boxes.add((double[][])entry[0]);
      root.children.add(entry[1]);
    }
  }

  /** Groups the entries into nodes of neighbouring boxes; returns the (box, node) entries. */
  private List<Object[]> packLevel(List<Object[]> entries, boolean leaf)
  {
    List<Object[]> result = new ArrayList<Object[]>();
    int pages = (entries.size() + maxEntries - 1) / maxEntries;
    int slices = Math.max(1, (int)Math.ceil(Math.sqrt(pages)));
    int sliceSize = slices * maxEntries;
    entries.sort(byCenter(0));
    for(int s = 0; s < entries.size(); s += sliceSize)
    {
      List<Object[]> slice = new ArrayList<Object[]>(entries.subList(s, Math.min(entries.size(), s + sliceSize)));
      if(dimension > 1)
        slice.sort(byCenter(1));
      for(int n = 0; n < slice.size(); n += maxEntries)
      {
        Node node = new Node(leaf);
        for(Object[] entry : slice.subList(n, Math.min(slice.size(), n + maxEntries)))
        {
          node.boxes.add((double[][])entry[0]);
          node.children.add(entry[1]);
        }
        result.add(new Object[] {cover(node.boxes), node});
      }
    }
    return result;
  }

  /**
   * Fills the list with the objects whose box meets the window; false when there is none.
   */
  public boolean search(double[][] window, ArrayList list)
  {
    int before = list.size();
    search(root, window, list);
    return list.size() > before;
  }

  private void search(Node node, double[][] window, List<Object> list)
  {
    for(int i = 0; i < node.boxes.size(); i++)
    {
      if(intersects(node.boxes.get(i), window))
      {
        if(node.leaf)
          list.add(node.children.get(i));
        else
          search((Node)node.children.get(i), window, list);
      }
    }
  }

  /** Inserts an object (toLeaf) or a subtree at its own height. */
  private void insert(double[][] box, Object child, boolean toLeaf)
  {
    int height = toLeaf ? 0 : height((Node)child) + 1;
    Node sibling = insert(root, box, child, height(root) - height);
    if(sibling != null)
    {
      Node newRoot = new Node(false);
      newRoot.boxes.add(cover(root.boxes));
      newRoot.children.add(root);
      newRoot.boxes.add(cover(sibling.boxes));
      newRoot.children.add(sibling);
      root = newRoot;
    }
  }

  /** Adds the entry depth levels below node; returns the new sibling when node split. */
  private Node insert(Node node, double[][] box, Object child, int depth)
  {
    if(depth > 0)
    {
      int best = chooseChild(node, box);
      Node target = (Node)node.children.get(best);
      Node sibling = insert(target, box, child, depth - 1);
      node.boxes.set(best, cover(target.boxes));
      if(sibling != null)
      {
        node.boxes.add(cover(sibling.boxes));
        node.children.add(sibling);
      }
    }
    else
    {
      node.boxes.add(box);
      node.children.add(child);
    }
    return node.children.size() > maxEntries ? split(node) : null;
  }

  /** The child whose box grows least (then the smallest) when it takes the box. */
  private int chooseChild(Node node, double[][] box)
  {
    int best = 0;
    double bestGrowth = Double.POSITIVE_INFINITY, bestArea = Double.POSITIVE_INFINITY;
    for(int i = 0; i < node.boxes.size(); i++)
    {
      double[][] b = node.boxes.get(i);
      double area = area(b);
      double growth = area(union(b, box)) - area;
      if(growth < bestGrowth || growth == bestGrowth && area < bestArea)
      {
        best = i;
        bestGrowth = growth;
        bestArea = area;
      }
    }
    return best;
  }

  /** Sorts the entries along the widest axis and moves the upper half into a new node. */
  private Node split(Node node)
  {
    double[][] all = cover(node.boxes);
    int axis = 0;
    for(int d = 1; d < dimension; d++)
    {
      if(all[d][1] - all[d][0] > all[axis][1] - all[axis][0])
        axis = d;
    }
    List<Object[]> entries = new ArrayList<Object[]>();
    for(int i = 0; i < node.boxes.size(); i++)
      entries.add(new Object[] {node.boxes.get(i), node.children.get(i)});
    entries.sort(byCenter(axis));
    int keep = Math.max(minEntries, entries.size() / 2);
    node.boxes.clear();
    node.children.clear();
    Node sibling = new Node(node.leaf);
    for(int i = 0; i < entries.size(); i++)
    {
      Node to = i < keep ? node : sibling;
      to.boxes.add((double[][])entries.get(i)[0]);
      to.children.add(entries.get(i)[1]);
    }
    return sibling;
  }

  /**
   * Removes the object below node; nodes left under the minimum fill are taken out and their
   * entries collected as {box, child, null for a stored object or height marker for a subtree}.
   */
  private boolean remove(Node node, double[][] box, Object obj, List<Object[]> orphans)
  {
    for(int i = 0; i < node.boxes.size(); i++)
    {
      if(!intersects(node.boxes.get(i), box))
        continue;
      if(node.leaf)
      {
        Object stored = node.children.get(i);
        if(stored == obj || stored != null && stored.equals(obj))
        {
          node.boxes.remove(i);
          node.children.remove(i);
          return true;
        }
      }
      else
      {
        Node child = (Node)node.children.get(i);
        if(remove(child, box, obj, orphans))
        {
          if(child.children.size() < minEntries)
          {
            node.boxes.remove(i);
            node.children.remove(i);
            for(int k = 0; k < child.children.size(); k++)
              orphans.add(new Object[] {child.boxes.get(k), child.children.get(k),
                                        child.leaf ? null : Boolean.TRUE});
          }
          else
            node.boxes.set(i, cover(child.boxes));
          return true;
        }
      }
    }
    return false;
  }

  private int height(Node node)
  {
    int h = 0;
    while(!node.leaf)
    {
      node = (Node)node.children.get(0);
      h++;
    }
    return h;
  }

  private Comparator<Object[]> byCenter(final int axis)
  {
    return new Comparator<Object[]>()
    {
      public int compare(Object[] a, Object[] b)
      {
        double[][] ba = (double[][])a[0], bb = (double[][])b[0];
        return Double.compare(ba[axis][0] + ba[axis][1], bb[axis][0] + bb[axis][1]);
      }
    };
  }

  private boolean intersects(double[][] a, double[][] b)
  {
    for(int d = 0; d < dimension; d++)
    {
      if(a[d][0] > b[d][1] || b[d][0] > a[d][1])
        return false;
    }
    return true;
  }

  private double[][] union(double[][] a, double[][] b)
  {
    double[][] u = new double[dimension][2];
    for(int d = 0; d < dimension; d++)
    {
      u[d][0] = Math.min(a[d][0], b[d][0]);
      u[d][1] = Math.max(a[d][1], b[d][1]);
    }
    return u;
  }

  private double[][] cover(List<double[][]> boxes)
  {
    double[][] c = copy(boxes.get(0));
    for(double[][] b : boxes)
      c = union(c, b);
    return c;
  }

  private double area(double[][] box)
  {
    double a = 1;
    for(int d = 0; d < dimension; d++)
      a *= box[d][1] - box[d][0];
    return a;
  }

  private double[][] copy(double[][] box)
  {
    double[][] c = new double[dimension][2];
    for(int d = 0; d < dimension; d++)
    {
      c[d][0] = box[d][0];
      c[d][1] = box[d][1];
    }
    return c;
  }
}

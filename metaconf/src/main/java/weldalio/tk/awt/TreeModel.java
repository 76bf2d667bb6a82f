package weldalio.tk.awt;

/**
 * The model of a tree: nodes with a name, a parent, children and an
 * expanded and a selected state.
 */
public interface TreeModel {

    public interface Node {
	public String getName();
	public Node getParent();
	public Node[] getChildren();
	public void setExpanded(boolean b);
	public boolean isExpanded();
	public void setSelected(boolean b);
	public boolean isSelected();
    }
}

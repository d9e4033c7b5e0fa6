/*
 * Read-only contract for a container template. Scalar settings such as spacing, gravity,
 * direction, clipping, visibility and wrapping come back as Div Expression objects to be evaluated
 * later, collections as raw Lists, and the rest as model types of this package.
 */
package app.elbelix;

import com.yandex.div.json.expressions.Expression;

import java.util.List;

public interface ContainerTemplate{
    public List getTooltips();
    public Alignment getEnterAnimation();
    public Padding getPadding();
    public Transition getFocus();
    public List getBackground();
    public Wrapping getStyle();
    public Expression getAlignment();
    public List getActions();
    public Gesture getAnimation();
    public Padding getBorder();
    public Dimension getHeight();
    public List getItems();
    public Expression getSpacing();
    public List getTriggers();
    public Style getSize();
    public List getMargins();
    /**
     * The only accessor that returns a plain String.
     */
    public String getId();
    public Expression getGravity();
    public Expression getDirection();
    public Shape getShape();
    public Tooltip getRows();
    public Expression getClipping();
    public List getExtensions();
    public Expression getVisibility();
    public List getVariables();
    public List getTransitions();
    public List getChildren();
    public Expression getWrapping();
    public Dimension getWidth();
    public Alignment getExitAnimation();
    public List getOverlays();
    public Background getLayout();
}

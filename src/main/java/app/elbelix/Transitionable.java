/*
 * Accessors for an identified element whose alpha, scale, duration and pivot are Expressions, with
 * tag and item lists.
 */
package app.elbelix;

import com.yandex.div.json.expressions.Expression;

import java.util.List;

public interface Transitionable{
    public String getId();
    public Expression getAlpha();
    public Expression getScale();
    public List getTags();
    public Expression getDuration();
    public Expression getPivot();
    public List getItems();
    public Animation getTransition();
}

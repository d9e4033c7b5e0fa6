/*
 * Describes a link: title, subtitle, icon, URL and enabled flag as Expressions, plus action, menu,
 * JSON form and type string.
 */
package app.elbelix;

import com.yandex.div.json.expressions.Expression;

import org.json.JSONObject;

public interface LinkTemplate{
    public Expression getTitle();
    public Expression getSubtitle();
    public Border getAction();
    public Expression getIcon();
    public Expression isEnabled();
    public ActionList getMenu();
    public Expression getUrl();
    public JSONObject toJson();
    public String getType();
}

package actions;

import com.google.common.base.Strings;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.diagnostics.Bounds;

/**
 * An interactive action from a schedule's, layout's, region's or widget's {@code <action>}
 * element: what triggers it (a touch or a webhook code), what it is attached to, and what it does
 * (actionType navLayout, navWidget, next or previous, aimed at the screen or a region).
 */
public final class LayoutAction {
    /**
     * Values handled by onAction are "navLayout", "navWidget", "next" and "previous"; any other
     * value is logged there and ignored.
     */
    public String actionType;
    public String triggerType;
    public String triggerCode;
    public String source;
    public int sourceId;
    public String targetType;
    public int targetId;
    public String layoutCode;
    public int widgetId;
    /** The touch area; 0x0 means the whole screen. */
    public Bounds bounds = new Bounds(0, 0, 0, 0);
    /**
     * New actions start active; getActiveActions in the display manager leaves out any that are
     * not.
     */
    public boolean active = true;

    /** A schedule-level action. */
    public static LayoutAction fromElement(Element element) {
        LayoutAction action = new LayoutAction();
        action.actionType = element.getAttribute("actionType");
        action.triggerType = element.getAttribute("triggerType");
        action.triggerCode = element.getAttribute("triggerCode");
        action.source = element.getAttribute("source");
        action.sourceId = number(element.getAttribute("sourceId"));
        // The XML attribute is "target". A value of "region" makes onAction aim at a region, and
        // anything else aims at the screen.
        action.targetType = element.getAttribute("target");
        action.targetId = number(element.getAttribute("targetId"));
        action.layoutCode = element.getAttribute("layoutCode");
        action.widgetId = number(element.getAttribute("widgetId"));
        return action;
    }

    /** Layout-level actions, which cover the whole screen. */
    public static ArrayList<LayoutAction> parse(NodeList nodes) {
        ArrayList<LayoutAction> actions = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only element nodes become actions, so whitespace text and comments between them are
            // skipped.
            if (node instanceof Element) {
                actions.add(fromElement((Element) node));
            }
        }
        return actions;
    }

    /** Region- or widget-level actions, which cover that area of the screen. */
    public static ArrayList<LayoutAction> parseForRegion(NodeList nodes, int top, int left, int width, int height, boolean unused) {
        ArrayList<LayoutAction> actions = parse(nodes);
        for (LayoutAction action : actions) {
            // Every action from these nodes gets the same region bounds, which replace the 0x0
            // whole-screen default.
            action.bounds = new Bounds(top, left, width, height);
        }
        return actions;
    }

    /**
     * A missing attribute reads as "" and gives 0. Any other text that is not an integer throws
     * NumberFormatException.
     */
    private static int number(String value) {
        return Strings.isNullOrEmpty(value) ? 0 : Integer.parseInt(value);
    }
}

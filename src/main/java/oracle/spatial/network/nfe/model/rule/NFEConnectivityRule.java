/*
 * Base class for connectivity rules: an id, an execution order, and the data that ties a rule to
 * its handler (a handler object, a handler class, a handler id and a class name). Subclasses
 * supply the rule kind through getType, and getKey joins that kind with the id. The handler fields
 * are stored independently, and nothing here keeps them consistent with one another.
 */
package oracle.spatial.network.nfe.model.rule;

import oracle.spatial.network.nfe.model.rule.handler.NFERuleHandler;

public abstract class NFEConnectivityRule
{
    /**
     * The value -1 in a layer or class id field stands for any feature layer. Subclasses use it as
     * their default.
     */
    public static final long ANY_FEATURE_LAYER_ID = -1;
    public static final long ANY_FEATURE_CLASS_ID = -1;
    public static final long DEFAULT_LP_HANDLER_ID = 1;
    public static final long DEFAULT_LL_HANDLER_ID = 2;
    private long id = 0;
    /**
     * Starts at 1 unless it is set.
     */
    private int executionOrder = 1;
    /**
     * Set separately from handler and handlerClassName, so any of the three may be null while the
     * others are set.
     */
    private Class<? extends NFERuleHandler> handlerClass = null;
    private NFERuleHandler handler = null;

    private long handlerId = 0;
    private String handlerClassName = null;

    public enum ConnectivityRuleType
    {
        LINE_LINE, LINE_POINT
    }

    public NFEConnectivityRule(long id)
    {
        super();
        this.id = id;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public int getExecutionOrder()
    {
        return executionOrder;
    }

    public void setExecutionOrder(int executionOrder)
    {
        this.executionOrder = executionOrder;
    }

    public Class<? extends NFERuleHandler> getHandlerClass()
    {
        return handlerClass;
    }

    public void setHandlerClass(Class<? extends NFERuleHandler> handlerClass)
    {
        this.handlerClass = handlerClass;
    }

    public NFERuleHandler getHandler()
    {
        return handler;
    }

    public void setHandler(NFERuleHandler handler)
    {
        this.handler = handler;
    }

    public long getHandlerId()
    {
        return handlerId;
    }

    public void setHandlerId(long handlerId)
    {
        this.handlerId = handlerId;
    }

    public abstract ConnectivityRuleType getType();

    /**
     * Joins the id and the subclass type with an underscore: id 7 on a line-line rule gives
     * "7_LINE_LINE". Rules of different types can therefore share an id and still have different
     * keys.
     */
    public String getKey()
    {
        return getId() + "_" + getType();
    }

    public String getHandlerClassName()
    {
        return handlerClassName;
    }

    public void setHandlerClassName(String handlerClassName)
    {
        this.handlerClassName = handlerClassName;
    }
}

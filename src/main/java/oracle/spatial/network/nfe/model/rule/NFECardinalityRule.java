/*
 * Holds one cardinality limit for features picked by a feature layer id and a feature class id:
 * the most incoming and outgoing connections allowed. Both limits start unbounded, and the setters
 * turn any negative value into the unbounded marker.
 */
package oracle.spatial.network.nfe.model.rule;

public class NFECardinalityRule
{
    /**
     * Equals Integer.MAX_VALUE, the same value the limit fields start with and the value negative
     * input becomes.
     */
    public static final int CARDINALITY_UNBOUNDED = Integer.MAX_VALUE;
    private long featLayerId = 0;
    private long featClassId = 0;

    /**
     * The upper bound for incoming connections, never negative once set through the setter.
     */
    private int maxInConn = Integer.MAX_VALUE;
    private int maxOutConn = Integer.MAX_VALUE;

    private long id = 0;

    public NFECardinalityRule(long id)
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

    public long getFeatureLayerId()
    {
        return featLayerId;
    }

    public void setFeatureLayerId(long featLayerId)
    {
        this.featLayerId = featLayerId;
    }

    public long getFeatureClassId()
    {
        return featClassId;
    }

    public void setFeatureClassId(long featClassId)
    {
        this.featClassId = featClassId;
    }

    public int getMaxInConnections()
    {
        return maxInConn;
    }

    public void setMaxInConnections(int maxInConn)
    {
        // Negative input means no limit, so setMaxInConnections(-1) stores 2147483647. Zero is
        // kept as it is.
        if (maxInConn < 0)
        {
            maxInConn = Integer.MAX_VALUE;
        }
        this.maxInConn = maxInConn;
    }

    public int getMaxOutConnections()
    {
        return maxOutConn;
    }

    public void setMaxOutConnections(int maxOutConn)
    {
        if (maxOutConn < 0)
        {
            maxOutConn = Integer.MAX_VALUE;
        }
        this.maxOutConn = maxOutConn;
    }
}

package records;

/** How often one public SDK method was called: its class, its name and the count. */
public class ApiUsageRecord {
    private String apiName;
    private String methodName;
    /**
     * count is public and can also be set through setCount.
     */
    public int count;

    /**
     * Sets the value that getApiName returns.
     */
    public void setClassName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiName() {
        return apiName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

package captions;

/**
 * One timed caption line, times in ms. Search results are copies, so a list that shifts its
 * cues' times leaves the parsed caption file as it was.
 */
public class Cue {
    private final String text;
    private long startTime;
    private long endTime;

    public Cue(String text, long startTime, long endTime) {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Copies all three fields. The text is a String, so setters on either cue never affect the
     * other.
     */
    public Cue(Cue other) {
        this(other.text, other.startTime, other.endTime);
    }

    public String getText() {
        return text;
    }

    /** The line shown in a result list is the cue's text. */
    public String getTitle() {
        return text;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Start and end are not checked against each other here.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}

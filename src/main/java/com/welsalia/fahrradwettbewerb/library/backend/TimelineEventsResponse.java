/*
 * Response holding an array of TimelineEvent; getData returns that same array, or null if it was
 * never set.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class TimelineEventsResponse extends BaseResponse {

    private TimelineEvent[] data;

    public TimelineEvent[] getData() {
        return data;
    }

    public void setData(TimelineEvent[] data) {
        this.data = data;
    }
}

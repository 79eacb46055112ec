/*
 * Response wrapping one TeamMembersResponseData object, null until setData is called.
 */
package com.welsalia.fahrradwettbewerb.library.backend;

public class GetTeamMembersResponse extends BaseResponse {
    private TeamMembersResponseData data;

    public TeamMembersResponseData getData() {
        return data;
    }

    public void setData(TeamMembersResponseData data) {
        this.data = data;
    }
}

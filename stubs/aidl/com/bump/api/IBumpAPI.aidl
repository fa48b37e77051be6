// Stand-in for the Bump API's service interface (the Bump SDK is no longer served):
// only the members that BumpRelayService calls. The service is stubs/java/com/bump/api/BumpAPIService.
package com.bump.api;

interface IBumpAPI {
    void configure(String apiKey, String userName);
    void simulateBump();
    String userIDForChannelID(long channelID);
    void confirm(long channelID, boolean confirmed);
    void send(long channelID, in byte[] data);
}

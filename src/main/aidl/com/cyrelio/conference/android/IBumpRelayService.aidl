package com.cyrelio.conference.android;

/**
 * What NetworkingActivity asks of BumpRelayService.
 */
interface IBumpRelayService {
    void confirmConnection(boolean isConfirmed);
    void bump();
}

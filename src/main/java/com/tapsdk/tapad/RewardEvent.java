package com.tapsdk.tapad;

/** An event an ad's controller handles (start, hide, resume, installed, teardown...). */
public class RewardEvent {
}

package app.chat;

/** The chat session's details; CustomServiceManager.getSessionInfo has none to give yet. */
public class SessionInfo {
}

package com.abc.abc;

/**
 * The ids of one pushed message, which its feedback to the push service names.
 */
public class PushModel {
	private String taskid;
	private String messageid;

	/**
	 * Either id is null when the broadcast lacked that extra.
	 */
	public PushModel(String taskid, String messageid) {
		this.taskid = taskid;
		this.messageid = messageid;
	}

	public String getTaskid() {
		return taskid;
	}

	public String getMessageid() {
		return messageid;
	}
}

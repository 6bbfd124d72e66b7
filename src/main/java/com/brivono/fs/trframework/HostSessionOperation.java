package com.brivono.fs.trframework;

/** Represents the type of session on the unit. */
enum HostSessionOperation {
    None(0),
	ObtainKey(1),
	RemoteRtcUpdate(2),
	StartHostSession(3),
	EndHostSession(4),
	HostCommand(5);

	/** Code for device operation for the session. */
	int code;
	
	/**
	 * HostSessionOperation private ctor.
	 * @param code  Code of the operation.
	 */
	private HostSessionOperation(int code) {
		this.code = code;
	}
	
	static HostSessionOperation fromCode(final int code){
		for(HostSessionOperation sop : HostSessionOperation.values()){
			if(sop.code == code){
				return sop;
			}
		}
		return null;
	}
}

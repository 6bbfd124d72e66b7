/*
 * Lists the broker command identifiers with their one-byte protocol codes, which BrokerCommand
 * writes as a command's first byte.
 */
package com.brivono.fs.trframework;

enum CommandId {
	StartConnection(0x30), SendIdentity(0x31), SendConfiguration(0x32), CloseConnection(
			0x35), ObtainKey(0x4a), ObtainKeyAuthorize(0x4b), ObtainKeyExecute(
			0x4c), ReadActivitySingle(0x53), WriteRtc(0x49), VerifyCode(0x58), HostCommand(
			0x4F);

	int code;

	private CommandId(int code) {
		this.code = code;
	}
}

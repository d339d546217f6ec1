/*
 * Signals a failed board command as an IOException whose message gives the command in hex and
 * describes the error word; the string-only constructor leaves both codes zero.
 */
package com.norrivan.spidr;

import java.io.IOException;

public class SpidrException extends IOException {
	private static final long serialVersionUID = -7087583550505640831L;

	public final int cmd;
	public final int err;

	public SpidrException(String string) {
		super(string);
		err=0;
		cmd=0;
	}

	public SpidrException(int cmd, int err) {
		super(String.format("%04x produced %s",cmd,errString(err)));
		this.cmd = cmd;
		this.err = err;
	}
	
	ERR getErr() {
		return ERR.byId(err);
	}
	static String errString(int err) {
		ERR error = ERR.byId(err);
		if(error==null) {
			return "<unknown>";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(error.name());
		// Bits 8 to 15 of the error word hold a detail id, e.g. 0x0305 gives 3.
		int errid = (err & 0xff00)>>8;
		switch (error) {
			case TPX3_HARDW:
				sb.append(", ").append(TPX3.ERR.explain(err));
				break;
			case MON_HARDW:
				sb.append(", SPIDR_ERR ");
				// Here the detail id is a bit set, and one SPIDR error name is appended per set
				// bit.
				SPIDR.ERR.append(sb,errid);
				break;
			case FLASH_STORAGE:
				sb.append(", ").append(STORE_ERR.toString(errid));
			default:
		}
		return sb.toString();
	}
	enum STORE_ERR {
		/** other error. */ error,
		/** TPX error. */ TPX,
		/** write error. */ WRITE,
		/** write check error. */ WRITE_CHECK,
		/** read error. */ READ,
		/** unmatched ID error. */ UNMATCHED_ID,
		/** no FLASH. */   NOFLASH,
		 ;
		static String toString(int i) {
			// Ids past the last constant give "<unknown>" rather than an array index failure.
			return i>=STORE_ERR.values().length ? "<unknown>" : "STORE_ERR"+STORE_ERR.values()[i].toString();
		}
	}
}

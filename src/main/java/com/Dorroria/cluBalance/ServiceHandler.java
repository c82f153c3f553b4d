/*
 * Turns the service's delayed messages into automatic balance requests: code 1 requests with
 * action after_call, 2 with after_data and 3 with after_sms, and any other code is ignored.
 */
package com.Dorroria.cluBalance;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler {
	final BalanceRequestService service;
	
	ServiceHandler(BalanceRequestService service) {
		this.service = service;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				BalanceRequester.requestBalance(service.getApplicationContext(), "after_call");
				break;
			case 2:
				BalanceRequester.requestBalance(service.getApplicationContext(), "after_data");
				break;
			case 3:
				BalanceRequester.requestBalance(service.getApplicationContext(), "after_sms");
				break;
		}
	}
}

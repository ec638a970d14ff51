/*
 * Wraps an AWS KinesisRecorder behind a Handler so each save, submit and initialization runs in
 * order on the given looper's thread. create posts the initialize message before returning, so it
 * sits ahead of any saveRecord or flush from the caller. The handler starts in InitBehavior, which
 * builds Cognito credentials and the recorder from values carried in the message Bundle, then
 * becomes NormalBehavior on success or DeadBehavior on failure. saveRecord and flush only post
 * messages and return at once.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.BehaviorContext;
import com.nordanix.plugins.gluanalytics.util.IBehavior;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KinesisRecorderStream implements IRecordStream {

	//
	// STATIC
	//
	private static final String KEY_KINESIS_DIRECTORY = "kinesis-directory";

	/**
	 * Bundle keys that carry the AwsProperties fields to the handler thread.
	 */
	private static final String KEY_ACCOUNT_ID = "account-id";
	private static final String KEY_AUTHENTICATED_ROLE_ARN = "authenticated-role-arn";
	private static final String KEY_UNAUTHENTICATED_ROLE_ARN = "unauthenticated-role-arn";
	private static final String KEY_REGION = "region";
	private static final String KEY_IDENTITY_POOL_ID = "identity-pool-id";

	private static final int MESSAGE_SAVE_RECORD = 1;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_KINESIS_INITIALIZE = 3;

	//
	// VARIABLES
	//
	private final YLogger log = YLoggerFactory.getLogger(getClass());
	/**
	 * BehaviorContext whose current behavior decides how each message is handled.
	 */
	private final Handler handler;

	//
	// CONSTRUCTORS
	//
	private KinesisRecorderStream(Looper handlerLooper, String streamName) {
		handler = new BehaviorContext(handlerLooper, new InitBehavior(
				streamName));
	}

	public static IRecordStream create(Context context, Looper handlerLooper,
			String streamName, AwsProperties awsProperties,
			String kinesisDirectory) {
		KinesisRecorderStream result = new KinesisRecorderStream(handlerLooper,
				streamName);
		// Runs before the instance is returned, so the initialize message is queued first.
		result.init(context, awsProperties, kinesisDirectory);
		return result;
	}

	//
	// PUBLIC INSTANCE METHODS
	//
	public void saveRecord(String json) {
		Message.obtain(handler, MESSAGE_SAVE_RECORD, json).sendToTarget();
	}

	public void flush() {
		Message.obtain(handler, MESSAGE_FLUSH).sendToTarget();
	}

	//
	// PRIVATE INSTANCE METHODS
	//
	private void init(Context context, AwsProperties awsProperties,
			String kinesisDirectory) {
		// Limits the AWS SDK's java.util.logging output to WARNING and above.
		Logger.getLogger("com.amazonaws").setLevel(Level.WARNING);
		// The application context travels as obj and the string settings in the message Bundle.
		Message message = Message.obtain(handler, MESSAGE_KINESIS_INITIALIZE,
				context.getApplicationContext());
		Bundle bundle = message.getData();
		bundle.putString(KEY_KINESIS_DIRECTORY, kinesisDirectory);
		bundle.putString(KEY_ACCOUNT_ID, awsProperties.accountId);
		bundle.putString(KEY_AUTHENTICATED_ROLE_ARN,
				awsProperties.authenticatedRoleArn);
		bundle.putString(KEY_UNAUTHENTICATED_ROLE_ARN,
				awsProperties.unauthenticatedRoleArn);
		bundle.putString(KEY_REGION, awsProperties.region);
		bundle.putString(KEY_IDENTITY_POOL_ID, awsProperties.identityPoolId);
		message.sendToTarget();
	}

	//
	// NESTED TYPES
	//
	private class NormalBehavior implements IBehavior {

		//
		// VARIABLES
		//
		public final KinesisRecorder kinesis;
		public final String streamName;

		//
		// CONSTRUCTORS
		//
		private NormalBehavior(KinesisRecorder kinesis, String streamName) {
			this.kinesis = kinesis;
			this.streamName = streamName;
		}

		//
		// PUBLIC INSTANCE METHODS
		//
		public void handleMessage(Message message, BehaviorContext context) {

			// handle each message
			if (message.what == MESSAGE_SAVE_RECORD) {
				String json = (String) message.obj;
				log.d("RECORDER", "SAVE", null, "v", json);
				try {
					// The record is written under streamName by KinesisRecorder; submission
					// happens only when a flush message arrives.
					kinesis.saveRecord(json.getBytes("UTF-8"), streamName);
				} catch (UnsupportedEncodingException e) {
					YLoggers.error(log, e, "RECORDER", "SAVE", "m",
							"utf-8-unsupported", "v", json);
				} catch (RuntimeException e) {
					YLoggers.error(log, e, "RECORDER", "SAVE", "m",
							"failed-to-save", "v", json);
				}
			} else if (message.what == MESSAGE_FLUSH) {
				// Submit all locally saved records
				YLoggers.beginAsync(log, "SUBMIT_RECORDS");
				try {
					kinesis.submitAllRecords();
					YLoggers.endAsync(log, "SUBMIT_RECORDS");
				} catch (AmazonClientException e) {
					YLoggers.failAsync(log, e, "SUBMIT_RECORDS");
				}
			}
		}
	}

	private class InitBehavior implements IBehavior {

		//
		// VARIABLES
		//
		public final String streamName;

		//
		// CONSTRUCTORS
		//
		public InitBehavior(String streamName) {
			this.streamName = streamName;
		}

		//
		// PUBLIC INSTANCE METHODS
		//
		public void handleMessage(Message message, BehaviorContext context) {

			// A record arriving before initialization is an error.
			if (message.what == MESSAGE_SAVE_RECORD) {
				// create queues initialization before any save can be posted, so reaching this
				// breaks that order; flush messages here are ignored.
				throw new IllegalStateException(
						"Got a record while initializing.");
			} else if (message.what == MESSAGE_KINESIS_INITIALIZE) {
				Bundle bundle = message.getData();
				Context applicationContext = (Context) message.obj;
				try {
					Regions region = Regions.fromName(bundle.getString(KEY_REGION));
					CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
							applicationContext, bundle.getString(KEY_ACCOUNT_ID),
							bundle.getString(KEY_IDENTITY_POOL_ID),
							bundle.getString(KEY_UNAUTHENTICATED_ROLE_ARN),
							bundle.getString(KEY_AUTHENTICATED_ROLE_ARN),
							region);

					// The recorder stores records in an app-private directory.
					KinesisRecorder kinesis = new KinesisRecorder(
							applicationContext.getDir(
									bundle.getString(KEY_KINESIS_DIRECTORY), Context.MODE_PRIVATE),
							region, credentials);
					// From here on, saves and flushes go to NormalBehavior.
					context.become(new NormalBehavior(kinesis,streamName));
				} catch (RuntimeException e) {
					// Kinesis initialization failed; later records are dropped
					YLoggers.error(log, e, "LIFECYCLE", "INIT", "l",
							"kinesis-recorded");
					// After a failed start, saves are logged and dropped and flushes are ignored.
					context.become(new DeadBehavior());
				}
			}
		}
	}

	private class DeadBehavior implements IBehavior {
		@Override
		public void handleMessage(Message message, BehaviorContext context) {
			// Only saves are reported; flush and any other message are ignored.
			if (message.what == MESSAGE_SAVE_RECORD) {
				String json = (String) message.obj;
				log.w("RECORDER", "SAVE", "ERROR", "v", json, "m",
						"dropped-because-not-initialized");
			}
		}
	}
}

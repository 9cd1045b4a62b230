/*
 * Exchanges messages through one shared text file, one line per message made of the topic, a space
 * and the message text. emitMessage appends a line under an exclusive file lock. registerListener
 * starts a thread that watches the file's directory and calls receivedRawEvent on each change.
 * receivedRawEvent takes out, under the same lock, the lines for subscribed topics (or all lines
 * when forceListening is set), writes the rest back and hands the taken lines to the single
 * listener. stop closes the watch service, which ends that thread.
 */
package com.sap.cds.services.impl.messaging.file;

import com.sap.cds.impl.util.Pair;
import com.sap.cds.services.messaging.TopicMessageEventContext;
import com.sap.cds.services.messaging.service.MessagingBrokerQueueListener;
import com.sap.cds.services.messaging.utils.MessagingUtils;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBasedMessagingBroker {

	private static final Logger logger = LoggerFactory.getLogger(FileBasedMessagingBroker.class);

	private final String name;

	private final File file;
	private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();

	private final boolean forceListening;

	private MessagingBrokerQueueListener listener;

	private WatchService fileWatcher;

	public FileBasedMessagingBroker(String name, File exchangeFile, boolean forceListening) throws IOException {
		this.name = name;
		// The canonical path is absolute, so getParentFile in registerListener finds the directory
		// even for a relative name.
		this.file = new File(exchangeFile.getCanonicalPath());
		this.forceListening = forceListening;
	}

	public void emitMessage(String topic, TopicMessageEventContext messageEventContext) {
		try (RandomAccessFile raFile = new RandomAccessFile(file, "rw");
		        FileChannel channel = raFile.getChannel();
		        FileLock lock = obtainFileLock(60000, channel)) {
			MessageLine line = new MessageLine(topic, MessagingUtils.toStringMessage(messageEventContext));
			// Writing at the channel size appends, so lines already in the file are kept.
			channel.write(ByteBuffer.wrap(line.toString().getBytes(StandardCharsets.UTF_8)), channel.size());
		} catch (Exception e) {
			throw new ErrorStatusException(CdsErrorStatuses.EVENT_EMITTING_FAILED, topic, e);
		}
	}

	public void registerListener(MessagingBrokerQueueListener listener) throws IOException {
		// A second call throws before any watcher or thread is created.
		if (this.listener != null) {
			throw new IllegalStateException("Only one listener is expected to be registered");
		}
		this.listener = listener;

		// Create 'fileWatcher' on the directory containing the file to be watched
		fileWatcher = FileSystems.getDefault().newWatchService();
		// A watch service watches directories, so any modification in this directory, not only of
		// the file, triggers a read.
		Path directory = Paths.get(file.getParentFile().getAbsolutePath());
		directory.register(fileWatcher, StandardWatchEventKinds.ENTRY_MODIFY);
		new Thread(() -> {
			do {
				try {
					WatchKey watchKey = null;
					do {
						// A ten-minute poll with no event returns null and ends the inner loop;
						// the outer loop then polls again, so the thread runs until stop closes
						// the watcher.
						watchKey = fileWatcher.poll(10, TimeUnit.MINUTES);
						if (watchKey != null) {
							if (!watchKey.pollEvents().isEmpty()) {
								receivedRawEvent();
							}
							// Without reset the key is not queued again, and no further changes
							// would be reported.
							watchKey.reset();
						}
					} while (watchKey != null);
				} catch (InterruptedException e) {
					logger.debug("File watching for '{}' timed out, restarting watcher.", name);
				} catch (ClosedWatchServiceException e) {
					logger.debug("Stopped file watching for '{}'", name);
					break;
				}
			} while (true);
		}, "FileBasedBroker " + name).start();
	}

	public void subscribeTopic(String topic) {
		subscriptions.add(topic);
	}

	public void stop() {
		if (fileWatcher != null) {
			try {
				// Closing makes the pending poll throw ClosedWatchServiceException, which ends the
				// watcher thread; before registerListener there is nothing to close.
				fileWatcher.close();
			} catch (IOException e) {
				logger.debug("Failed to stop file watching for '{}'", name);
			}
		}
	}

	private void receivedRawEvent() {
		List<MessageLine> toPublishLines = new ArrayList<>();
		try (RandomAccessFile raFile = new RandomAccessFile(file, "rw");
		        FileChannel channel = raFile.getChannel();
		        FileLock lock = obtainFileLock(60000, channel)) {
			MessageLine line;
			List<MessageLine> leftLines = new ArrayList<>();
			while ((line = readNextLine(raFile)) != null) {
				if (!line.isEmpty()) {
					// Lines for topics without a subscription are kept so they can be written
					// back.
					if (forceListening || subscriptions.contains(line.getBrokerTopic())) {
						toPublishLines.add(line);
					} else {
						leftLines.add(line);
					}
				}
			}
			// The file is rewritten only when something was taken; empty and dropped lines then
			// disappear, and the kept lines go back in their original order.
			if (!toPublishLines.isEmpty()) {
				raFile.setLength(0);
				for (MessageLine l : leftLines) {
					raFile.write(l.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			logger.error("Could not read messages from '{}'", file, e);
		} finally {
			// This finally block runs after try-with-resources has released the lock, so listener
			// calls never hold the file; a failing message is logged and the next one is still
			// delivered.
			if (listener != null) {
				toPublishLines.forEach(message -> {
					try {
						listener.receivedMessage(message);
					} catch (Throwable e) {
						logger.error("The received message with topic '{}' could not be handled", message.getBrokerTopic(), e);
					}
				});
			}
		}
	}

	private MessageLine readNextLine(RandomAccessFile file) throws IOException {
		String line = file.readLine();
		if (line != null) {
			// RandomAccessFile.readLine maps each byte to one char, so encoding as ISO-8859-1
			// restores the raw bytes, which are then decoded as UTF-8.
			String text = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			try {
				return new MessageLine(text);
			} catch (IOException e) {
				// A line without a separator can never be delivered, so it is dropped like an
				// empty line and the lines after it are still read.
				logger.error("Dropped the message line '{}' of '{}'", text, this.file, e);
				return new MessageLine("");
			}
		}
		return null;
	}

	/**
	 * tryLock returns null while another process holds the lock and throws
	 * OverlappingFileLockException while this JVM already holds it. Both cases wait one second and
	 * retry, so a 60000 ms timeout allows about 60 attempts before the TimeoutException.
	 */
	private FileLock obtainFileLock(long timeout, FileChannel channel) throws IOException, InterruptedException, TimeoutException {
		long quitTime = System.currentTimeMillis() + timeout;
		do {
			try {
				FileLock lock = channel.tryLock();
				if (lock != null) {
					return lock;
				}
				Thread.sleep(1000);
			} catch (OverlappingFileLockException e) {
				Thread.sleep(1000);
			}
		} while (System.currentTimeMillis() < quitTime);
		throw new TimeoutException();
	}

	/**
	 * Adapts one file line to the listener's message access; getTenant always returns null and
	 * acknowledge does nothing.
	 */
	private static class MessageLine implements MessagingBrokerQueueListener.MessageAccess {

		private String id;
		private final String topic;
		private final String data;
		private final boolean isEmpty;
		private Map<String, Object> dataMap;
		private Map<String, Object> headersMap;

		public MessageLine(String line) throws IOException {
			String message = line.trim();
			isEmpty = message.length() == 0;
			if (!isEmpty) {
				// Example: the line "sales/created hello world" splits at the first space into
				// topic sales/created and data hello world, so a topic cannot contain a space.
				int separator = message.indexOf(' ');
				if (separator == -1) {
					throw new IOException("Could not find separator between topic and data in message");
				}
				topic = message.substring(0, separator);
				data = message.substring(separator).trim();
			} else {
				topic = null;
				data = null;
			}
		}

		private MessageLine(String topic, String data) {
			this.topic = topic;
			this.data = data;
			this.isEmpty = false;
		}

		public boolean isEmpty() {
			return isEmpty;
		}

		public String getId() {
			return id;
		}

		public String getTenant() {
			return null;
		}

		public String getMessage() {
			return data;
		}

		public String getBrokerTopic() {
			return topic;
		}

		public void acknowledge() {
			// do nothing
		}

		public Map<String, Object> getDataMap() {
			// Both maps are parsed together from data on first access and cached afterwards.
			if (dataMap == null) {
				populateMaps();
			}
			return dataMap;
		}

		public Map<String, Object> getHeadersMap() {
			if (headersMap == null) {
				populateMaps();
			}
			return headersMap;
		}

		private void populateMaps() {
			Pair<Map<String, Object>, Map<String, Object>> maps = MessagingUtils.toStructuredMessage(data);
			dataMap = maps.left;
			headersMap = maps.right;
		}

		@Override
		public String toString() {
			// Produces the topic-space-data layout that the parsing constructor reads back, ending
			// with the platform line separator.
			return topic + " " + data + System.lineSeparator();
		}
	}
}

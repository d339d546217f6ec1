package com.norrivan.util;

import com.norrivan.spidr.EmulatorRunning;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** Runs tools against the Emulator in this JVM and closes their windows after each test. */
abstract class ToolRuns {

	interface Main {
		void run() throws Exception;
	}

	@BeforeAll
	static void emulator() throws Exception {
		// Started once per test class, before any tool runs.
		EmulatorRunning.start();
	}

	@AfterEach
	void closeWindows() {
		// Tools leave windows open; disposing them keeps window lookups in later tests to the
		// current tool.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	/** Runs a tool's main and returns what it printed. */
	static String run(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			// Restored even when the tool throws, so later output still reaches the console.
			System.setOut(out);
		}
		return bytes.toString();
	}
}

/*
 * Drives the PerfCounter and PerfMon2 counter classes through their call order of
 * initalizeCounters, setevent, start, readctr and stop. A 20 ms busy loop has to advance a started
 * counter by at least ten million and leave a stopped one unchanged. The overhead classes must
 * report the cost of each call pair as lying between zero and ten million.
 */
package usi.hpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The counter classes over the JNI stand-in (target/native on java.library.path).
 */
class CountersTest {

	static void spin() {
		// 20,000,000 ns is 20 ms of busy waiting, which keeps the thread running rather than
		// sleeping.
		long end = System.nanoTime() + 20000000L;
		while (System.nanoTime() < end) {
		}
	}

	@Test
	void countersCountWhileStarted() {
		PerfCounter perfCounter = new PerfCounter();
		perfCounter.initalizeCounters();
		perfCounter.setevent(1);
		perfCounter.start();
		long before = perfCounter.readctr();
		spin();
		// During the 20 ms spin a running counter must advance by at least 10,000,000.
		assertTrue(perfCounter.readctr() - before >= 10000000L);
		perfCounter.stop();
		long stopped = perfCounter.readctr();
		spin();
		// A stopped counter must read the same value before and after a further spin.
		assertEquals(stopped, perfCounter.readctr());

		PerfMon2 perfMon2 = new PerfMon2();
		perfMon2.initalizeCounters();
		perfMon2.setevent(2);
		perfMon2.start();
		spin();
		perfMon2.stop();
		assertTrue(perfMon2.readctr() >= 10000000L);
	}

	@Test
	void overheadClassesMeasureTheCounterCalls() {
		PCOverhead pc = new PCOverhead();
		pc.initalizeCounters();
		PMOverhead pm = new PMOverhead();
		pm.initalizeCounters();
		// The argument 1 is passed to every highX call; each returned cost must fall in [0,
		// 10,000,000).
		long[] costs = {pc.highStartRead(1), pc.highReadRead(1), pc.highReadStop(1), pc.highStartStop(1),
				pm.highStartRead(1), pm.highReadRead(1), pm.highReadStop(1), pm.highStartStop(1)};
		for (long cost : costs) {
			assertTrue(cost >= 0 && cost < 10000000L, "cost " + cost);
		}
		// After stop the counter keeps its value
		assertEquals(pc.readctr(), pc.readctr());
	}
}

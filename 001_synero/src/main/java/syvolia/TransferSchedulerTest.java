package syvolia;

/**
 * Test class for TransferScheduler, a scheduler for data transfers.
 */
public class TransferSchedulerTest {

}

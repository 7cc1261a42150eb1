package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Static and voyage related data (message 5): only its head is read.
 */
public class Message5 extends Messages {
}

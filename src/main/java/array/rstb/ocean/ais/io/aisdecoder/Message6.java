package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Binary addressed message (message 6): only its head is read.
 */
public class Message6 extends Messages {
}

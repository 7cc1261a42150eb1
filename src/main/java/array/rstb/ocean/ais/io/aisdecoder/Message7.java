package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Binary acknowledge (message 7): only its head is read.
 */
public class Message7 extends Messages {
}

package array.rstb.ocean.ais.io.aisdecoder;

/**
 * Base station report (message 4): only its head is read.
 */
public class Message4 extends Messages {
}

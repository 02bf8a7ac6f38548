/*
 * Abstracts datagram socket creation, with variants taking nothing, a port, or a port plus a local
 * address, so callers can substitute their own.
 */
package com.britenia.sunday.device.ntp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public interface DatagramSocketFactory {
  public DatagramSocket createDatagramSocket() throws SocketException;

  public DatagramSocket createDatagramSocket(int port)
    throws SocketException;

  public DatagramSocket createDatagramSocket(int port, InetAddress localAddress)
    throws SocketException;
}

/*
 * Mutable holder that pairs two request nodes with a fixed kind, plus a value, a next link, an
 * index and a count.
 */
package app.request;

import nodes.RequestNode;

public final class RequestSlot {
  public final int kind;
  public Object value;
  public RequestNode first;
  public RequestNode second;
  public RequestNode next;
  public int index;
  public int count;

  public RequestSlot(RequestNode firstNode, RequestNode secondNode, int kind) {
    this.first = firstNode;
    this.second = secondNode;
    this.kind = kind;
  }
}

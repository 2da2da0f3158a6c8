/*
 * Supplies a fixed listing page: form and page URL "mainPage2.mobi", next page "mainPage3.mobi",
 * start page 2. Items, ids and the next-page flag live in static fields, so every instance reads
 * and writes the same values. Paging and command handlers do nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MainPage2 extends PageListing {
 private static boolean hasNext;
 /**
  * Starts null until setPageItems or setItemIds is called.
  */
 private static Vector items = null;
 private static Vector itemIds = null;

 final void setHasNext(boolean next) {
  hasNext = next;
 }

 final boolean hasNextPage() {
  return hasNext;
 }
 
 final Vector getFixedItems() {
  return items;
 }

 final void setPageItems(Vector items) {
  MainPage2.items = items;
 }

 final Vector getItemIds() {
  return itemIds;
 }

 final void setItemIds(Vector itemIds) {
  this.itemIds = itemIds;
 }

 public final String getFormName() {
  return "mainPage2.mobi";
 }



 /**
  * Always -1, since nextPage and previousPage never change any state.
  */
 public final int getPageIndex() {
  return -1;
 }
 
 public final void nextPage() {
  
 }

 public final void previousPage() {

  
 }
 public MainPage2(String name, boolean autoRun) {
  super(name, autoRun);

 }

 public final void commandAction(Command c, Displayable d) {
 }

 final String getNextPageUrl() {
  return "mainPage3.mobi";
 }

 final int getStartPage() {
  return 2;
 }

 final String getPageUrl() {
  return "mainPage2.mobi";
 }





}

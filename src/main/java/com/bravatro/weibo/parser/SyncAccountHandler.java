/*
 * Parses account elements into SyncAccount objects in document order, and getValue then filters
 * and reorders them. The numeric children account_id, account_bind and account_friends go through
 * parseInt, so empty or non-numeric text there stops the parse. Name and flag are kept as raw
 * text.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.SyncAccount;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SyncAccountHandler extends DefaultHandler
{

	StringBuilder builder = new StringBuilder();
	/**
	 * The account being built. It is null between records, so account fields outside an account
	 * element are dropped.
	 */
	SyncAccount syncAccount;
	List<SyncAccount> mList = new LinkedList<SyncAccount>();

	/**
	 * Drops accounts with an id above ID_MAX, then moves bound or WX accounts to the front in their
	 * parsed order. Entries are removed from mList as this runs, so a second call only sees what
	 * was left after the first.
	 */
	public List<SyncAccount> getValue()
	{
		List<SyncAccount> order = new LinkedList<SyncAccount>();
		Iterator<SyncAccount> iterator = mList.iterator();
		while (iterator.hasNext()) {
			SyncAccount syncAccount = iterator.next();
			if (syncAccount.accoutId > SyncAccount.ID_MAX) {
				iterator.remove();
				continue;
			}
			if (syncAccount.binded == 1 || syncAccount.isWX()) {
				order.add(syncAccount);
				iterator.remove();
			}
		}
		// When nothing was moved forward, mList itself is returned rather than a new list.
		// Example: parsed A (unbound), B (bound) and C (id above ID_MAX) gives [B, A], and mList
		// is left holding only A.
		if (order.size() == 0) {
			order = mList;
		} else {
			order.addAll(mList);
		}
		return order;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException
	{
		if(localName.equals("account"))
		{
			syncAccount = new SyncAccount();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if(syncAccount != null)
		{
			if(localName.equals("account_id")){
				syncAccount.accoutId = Integer.parseInt(builder.toString());
			}else if(localName.equals("account_bind")){
				syncAccount.binded = Integer.parseInt(builder.toString());
			}else if(localName.equals("account_name")){
				syncAccount.accountName = builder.toString();
			}else if(localName.equals("account_flag")){
				syncAccount.flag = builder.toString();
			}else if(localName.equals("account_friends")){
				syncAccount.friendCount = Integer.parseInt(builder.toString());
			}else if(localName.equals("account")){
				mList.add(syncAccount);
				syncAccount = null;
			}
		}
	
	}

}

package com.bradavan.cms.models.data;

/**
 * A media action as the fragments run it: the action type (1 dial, 2 e-mail, 3 web page) and its
 * parameter. $value, the element of a marker's media-action list, is the implementation that
 * WorkFlow.getMediaAction returns.
 */
public interface MediaAction {

    int getActionType();

    String getActionParameter();
}

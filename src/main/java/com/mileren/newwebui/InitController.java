/*
 * Serves the single-page UI shell: a GET to the root, or to one or two path segments whose first
 * segment does not start with index.html, ui-events or assets, resolves to the view
 * /assets/index.html, and /test returns a fixed body for a quick reachability check.
 */
package com.mileren.newwebui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/")
@Controller
public class InitController {

    private Logger _logger = Logger.getLogger(getClass().getName());

    /**
     * The negative lookahead keeps static files and the socket endpoint out. For example, /hosts
     * and /hosts/1 land here, but /assets/app.js does not.
     */
    @RequestMapping(value = {"/", "/{path:^(?!index\\.html|ui-events|assets|$).*}", "/{path:^(?!index\\.html|ui-events|assets|$).*}/{path2:.*}"},
            method = RequestMethod.GET)
    public String start(HttpServletRequest request) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("---Start method---");
        }

        return "/assets/index.html";
    }

    @RequestMapping(value = {"/test"}, method = RequestMethod.GET)
    @ResponseBody
    public String test() {
        return "Test passed!";
    }
}

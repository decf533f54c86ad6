// Stand-in for the database plugin's query: the SQL and its arguments.
package command

class QueryCommand(val sql: String?, val arguments: List<*>?)
